// Stand-in for the React Native host's prop annotation (no registry serves React Native here).
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
