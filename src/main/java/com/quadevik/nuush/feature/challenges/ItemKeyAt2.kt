/*
 * Returns the key for the element at index by passing it to key.
 */
package com.quadevik.nuush.feature.challenges

internal class ItemKeyAt2(
  private val key: Function1<Any?, Any>,
  private val items: List<Any?>,
) : Function1<Int, Any?>{
  public override fun invoke(index: Int): Any =
      key.invoke(items.get(index))
}
