package com.wellaza.grounznewyork.view

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.wellaza.grounznewyork.util.FadeOutButton

/**
 * Caches the views of one list row so they are looked up once; every field stays null until
 * assigned.
 */
class ViewHolder {
    var frontCell: RelativeLayout? = null // 아이템의 컨테이너
    var divider: RelativeLayout? = null // 아이템 컨텐츠를 두 영역으로 나누기 위한 Divider
    var titleBar: RelativeLayout? = null // 타이틀 영역
    var lineMarksBox: LinearLayout? = null // 역에 속한 노선들의 마크들이 나열될 리니어레이아웃
    var icon: ImageView? = null // 아이콘
    var title: TextView? = null // 타이틀 문자열
    var distance: TextView? = null // 아이템의 거리 정보 텍스트
    var stopName: TextView? = null // 역 명 텍스트
    var widgetButton: FadeOutButton? = null // 위젯 버튼
}
