/*
 * Ignores its argument and always returns null as content type.
 */
package com.quadevik.nuush.feature.challenges

internal object NullItemContentType5 : Function1<Any?, Any?>{
  public override fun invoke(item: Any?): Any? = null
}
