package one.sozv.chatkit

import android.content.Context
import org.webrtc.VideoSink

/**
 * 진행 중인 통화를 퍼블릭 레이어에 제공하는 소스 포트.
 */
interface SozvOngoingCallSource {

    /** 현재 진행 중인 통화 스냅샷. 없으면 null. */
    fun current(): SozvOngoingCall?

    /** 통화 상태 변경 구독. */
    fun addListener(listener: (SozvOngoingCall?) -> Unit)

    /** 통화 상태 구독 해제. */
    fun removeListener(listener: (SozvOngoingCall?) -> Unit)

    /** 음소거 토글. */
    fun toggleMute(context: Context, callId: String)

    /** 통화 화면을 연다. */
    fun open(context: Context, callId: String)

    /** 영상 렌더 지원 여부. 기본 false. */
    val canRenderVideo: Boolean get() = false

    /** 원격 영상 sink(및 있으면 로컬 sink) 부착. */
    fun attachVideo(callId: String, remote: VideoSink, local: VideoSink?) {}

    /** 원격 영상 sink(및 있으면 로컬 sink) 분리. */
    fun detachVideo(callId: String, remote: VideoSink, local: VideoSink?) {}

    /** 통화 거절/종료. */
    fun end(context: Context, callId: String)

    /** 통화 다이얼로그를 열 수 있는지 여부. 기본 false. */
    val canOpenDialog: Boolean get() = false

    /** 통화 다이얼로그를 연다. */
    fun openDialog(context: Context, callId: String) {}

    /** 스피커 토글 지원 여부. 기본 false. */
    val canToggleSpeaker: Boolean get() = false

    /** 스피커폰 토글. */
    fun toggleSpeaker(context: Context, callId: String) {}

    /** 영상 토글. */
    fun toggleVideo(context: Context, callId: String) {}

    /** 최근 발화 레벨 목록. 기본은 빈 목록. */
    fun recentTalkLevels(callId: String): List<SozvCallTalkLevel> = emptyList()

    /** 발화 레벨 변경 구독. */
    fun addTalkLevelListener(listener: (SozvCallTalkLevel?) -> Unit) {}
    /**
     * Unsubscribes from talk level changes. Like addTalkLevelListener, the default does nothing,
     * so a source that overrides one of the pair should override the other. Otherwise listeners
     * are never released, or removal does nothing. Removal should match the same function instance
     * that was added, since each evaluation of a lambda literal yields a new object.
     */
    fun removeTalkLevelListener(listener: (SozvCallTalkLevel?) -> Unit) {}

    /** 최신 발화 레벨. 기본 null. */
    fun latestTalkLevel(): SozvCallTalkLevel? = null

    /** 보류↔활성 스왑. */
    fun swapHeld(context: Context, callId: String) {}

    /** 보류↔활성 스왑 지원 여부. 기본 false. */
    val canSwapHeld: Boolean get() = false

    /** 보류 통화를 현재 통화에 합친다. */
    fun mergeHeld(context: Context, callId: String) {}
}
