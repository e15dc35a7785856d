package com.wellaza.grounznewyork

/**
 * Fragment management tags, one per screen named in each trailing comment.
 */
enum class FragmentTag {//fragment 관리 태그
    nearby,//메인화면 nearby
    setting,//세팅화면
    bookmark,// 즐겨찾기화면
    search, // 역검색
    realtime,//실시간 역 정보
    realtime_flow,//시간순 운행정보
    scheduled,//철도역 시간표
    map,//전체맵
    route,//길찾기
    walk_map,//버스 정류장 상세맵
    more_trip//이후버스 더보기
}
