package app.docviewer.api

// 본문 문단 변경 1건.
// blockIndex = 블록의 0-기반 index, header = 머리문단 여부(false=섹션 본문),
// apply = 적용 등급, blocks = 재렌더한 블록.
data class HfChange(val blockIndex: Int, val header: Boolean, val apply: Int, val blocks: List<Block>)
