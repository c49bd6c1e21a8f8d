/*
 * Content type by position: reads items at index, then passes that element to contentType.
 */
package com.quadevik.nuush.feature.challenges

internal class ItemContentTypeAt7(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<Any?>,
) : Function1<Int, Any?>{
  public override fun invoke(index: Int): Any? =
      contentType.invoke(items.get(index))
}
