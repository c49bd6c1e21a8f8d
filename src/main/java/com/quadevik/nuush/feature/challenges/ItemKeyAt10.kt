/*
 * Maps a list position to the key that key computes for the item there.
 */
package com.quadevik.nuush.feature.challenges

internal class ItemKeyAt10(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any?>{
  public override fun invoke(index: Int): Any =
      key.invoke(items.get(index))
}
