/*
 * Checks what Tombstone.parse returns for hand-built protobuf bytes. Small writer helpers build
 * varints, tagged numbers and length-delimited fields. crash wraps frames in a tombstone whose
 * field 6 names tid 7 and whose field 16 entry holds that thread. The tests cover a full decode,
 * inputs that must give null, unreadable parts that are skipped while the rest decodes, and frame
 * line layout.
 */
package expo.modules.exitinfo

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TombstoneTest {
  // The smallest protobuf writer the cases need.
  private fun varint(value: Long): ByteArray {
    val out = ArrayList<Byte>()
    var v = value
    // Emits seven bits per byte, low bits first, setting 0x80 while higher bits remain, so 300
    // gives 0xAC then 0x02; ushr makes -1 take ten bytes.
    while (v and 0x7FL.inv() != 0L) { out.add((v and 0x7F or 0x80).toByte()); v = v ushr 7 }
    out.add(v.toByte())
    return out.toByteArray()
  }
  private fun cat(vararg parts: ByteArray) = parts.fold(ByteArray(0)) { a, b -> a + b }
  private fun num(field: Int, value: Long) = cat(varint((field shl 3).toLong()), varint(value))
  private fun ld(field: Int, vararg parts: ByteArray): ByteArray {
    val body = cat(*parts)
    // Wire type 2 is the tag, then the body length as a varint, then the body.
    return cat(varint((field shl 3 or 2).toLong()), varint(body.size.toLong()), body)
  }
  private fun str(field: Int, s: String) = ld(field, s.toByteArray())
  private fun frame(pc: Long, file: String, function: String, offset: Long) =
    ld(4, num(1, pc), str(6, file), str(4, function), num(5, offset))
  private fun entry(tid: Long, vararg thread: ByteArray) = ld(16, num(1, tid), ld(2, *thread))
  /** Tombstone whose crashing thread 7 holds [frames]. */
  private fun crash(vararg frames: ByteArray) = cat(num(6, 7), entry(7, str(2, "t"), *frames))

  private val unreadable = byteArrayOf(0x08) // a tag whose varint value is missing

  @Test
  fun decodesCrashingThreadOfFullTombstone() {
    // Fields 20 and 21 use the fixed 4- and 8-byte wire types, and tid 4300 is not the crashing
    // thread, so none of them may reach the text.
    val bytes = cat(
      str(1, "vendor/device:14/build:user/release-keys"),
      num(5, 4300),
      num(6, 4321),
      ld(10, num(1, 6), str(2, "SIGABRT"), num(3, -6), str(4, "SI_TKILL")),
      str(14, "Check failed"),
      varint(20 shl 3 or 5), ByteArray(4) { 1 },
      varint(21 shl 3 or 1), ByteArray(8) { 2 },
      entry(4300, str(2, "main"), frame(0x9e1c4, "libc.so", "epoll", 8)),
      entry(4321, num(1, 4321), str(2, "RenderThread"), ld(3, str(1, "x0"), num(2, 5)),
        frame(0x5c0fc, "libc.so", "abort", 164), frame(0x1a2b8, "libnative.so", "crash", 48)),
      ld(17, num(1, 0x7000), str(7, "libc.so")),
    )
    val parsed = Tombstone.parse(bytes)!!
    assertEquals("SIGABRT", parsed.signalName)
    assertEquals(
      "signal SIGABRT (SI_TKILL) in thread \"RenderThread\" (tid 4321)\n" +
        "abort message: Check failed\n\n" +
        "  #00 pc 00000005c0fc  libc.so (abort+164)\n" +
        "  #01 pc 00000001a2b8  libnative.so (crash+48)\n",
      parsed.text,
    )
  }

  @Test
  fun structuralProblemsGiveNull() {
    val good = crash(frame(1, "a.so", "f", 1))
    assertNull(Tombstone.parse(ByteArray(0)), "empty")
    assertNull(Tombstone.parse(good.copyOf(good.size - 1)), "truncated")
    // The first two bytes of good are the tag and value of field 6, so dropping them leaves no
    // crashing tid.
    assertNull(Tombstone.parse(good.copyOfRange(2, good.size)), "no tid")
    assertNull(Tombstone.parse(cat(num(6, 8), good.copyOfRange(2, good.size))), "no entry for the tid")
    // An unreadable entry for tid 7 ahead of a readable one still gives null.
    assertNull(Tombstone.parse(cat(num(6, 7), ld(16, num(1, 7), ld(2, unreadable)), good)), "unreadable value")
    assertNull(Tombstone.parse(crash(ld(4, unreadable))), "no readable frames")
    // tid 7 written in 11 bytes
    val longTid = cat(byteArrayOf(0x30, 0x87.toByte()), ByteArray(9) { 0x80.toByte() }, byteArrayOf(0))
    // Eleven varint bytes follow tag 0x30, one more than any 64-bit varint needs.
    assertNull(Tombstone.parse(cat(longTid, good.copyOfRange(2, good.size))), "11-byte varint")
    // A trailing tag with wire type 3 makes the whole parse null.
    assertNull(Tombstone.parse(cat(good, varint(30 shl 3 or 3))), "wire type 3")
  }

  @Test
  fun unreadablePartsArePassedOver() {
    val signal = ld(10, str(2, "SIGSEGV"), unreadable)
    // The unreadable middle frame is dropped, and the numbering runs on without a gap.
    val parsed = Tombstone.parse(cat(signal, crash(frame(1, "a.so", "f", 1), ld(4, unreadable), frame(2, "b.so", "g", 2))))!!
    assertEquals("", parsed.signalName)
    assertEquals(
      "signal ? in thread \"t\" (tid 7)\n\n" +
        "  #00 pc 000000000001  a.so (f+1)\n" +
        "  #01 pc 000000000002  b.so (g+2)\n",
      parsed.text,
    )
  }

  @Test
  fun writesFrames() {
    val text = Tombstone.parse(crash(
      ld(4, num(1, 0x10), str(4, "f"), num(5, -1)), // no file name; offset 0xFFFFFFFFFFFFFFFF
      ld(4, num(1, 0x20), str(6, "lib.so")), // no function name
      *Array(40) { frame(it.toLong(), "c.so", "h", 0) },
    ))!!.text
    val frames = text.lines().filter { it.startsWith("  #") }
    // The -1 offset is written as unsigned, and a missing file name shows as <unknown>.
    assertEquals("  #00 pc 000000000010  <unknown> (f+18446744073709551615)", frames[0])
    assertEquals("  #01 pc 000000000020  lib.so", frames[1])
    assertEquals(40, frames.size)
    // Only 40 frames are written: 2 plus 38 from the array. The last is array index 37, which is
    // pc 0x25.
    assertEquals("  #39 pc 000000000025  c.so (h+0)", frames.last())
  }
}
