/*
 * Applies contentType to the element at the given index of items and returns the result.
 */
package com.quadevik.nuush.feature.challenges

internal class ItemContentTypeAt3(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?>{
  public override fun invoke(index: Int): Any? =
      contentType.invoke(items.get(index))
}
