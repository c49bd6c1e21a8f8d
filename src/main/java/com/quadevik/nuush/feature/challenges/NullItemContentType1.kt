/*
 * Gives null as the content type for any item it receives.
 */
package com.quadevik.nuush.feature.challenges

internal object NullItemContentType1 : Function1<Any?, Any?>{
  public override fun invoke(item: Any?): Any? = null
}
