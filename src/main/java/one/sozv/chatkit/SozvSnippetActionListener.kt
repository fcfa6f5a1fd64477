package one.sozv.chatkit

/** 앱 스니펫 내부 액션을 앱에 전달하는 리스너. */
fun interface SozvSnippetActionListener {
    /** 액션이 발동되면 호출된다. */
    fun onAction(action: SozvSnippetAction)
}
