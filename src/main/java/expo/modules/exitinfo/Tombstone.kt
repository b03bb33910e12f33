package expo.modules.exitinfo

/**
 * Minimal dependency-free decoder for the tombstone protobuf.
 *
 * Only a handful of fields are needed:
 *   Tombstone.tid                        field 6  (varint)  -> which thread crashed
 *   Tombstone.signal_info                field 10 (message) -> signal name/code
 *   Tombstone.abort_message              field 14 (string)  -> abort message, if any
 *   Tombstone.threads                    field 16 (map<int32, Thread>) entries:
 *       entry.key                        field 1  (varint tid)
 *       entry.value                      field 2  (Thread message)
 *         Thread.name                    field 2  (string)
 *         Thread.backtrace               field 4  (repeated BacktraceFrame):
 *             BacktraceFrame.rel_pc      field 1  (uint64)
 *             BacktraceFrame.function_name field 4 (string)
 *             BacktraceFrame.function_offset field 5 (uint64)
 *             BacktraceFrame.file_name   field 6  (string)
 *
 * We render the crashing thread's backtrace as plain text and return null on structural problems.
 */
internal object Tombstone {
  data class Parsed(
    /** Human-readable backtrace text for the crashing thread. */
    val text: String,
    /** e.g. "SIGABRT" (empty if unknown). */
    val signalName: String,
  )

  /** Parse a tombstone blob. Returns null on any structural problem. */
  fun parse(bytes: ByteArray): Parsed? {
    /*
     * The keep set only filters length-delimited fields, so the varint tid (field 6) is still
     * returned. Any malformed byte anywhere in the blob makes the whole parse return null.
     */
    val top = runCatching { Reader(bytes).fields(keep = setOf(10, 14, 16)) }.getOrNull() ?: return null

    val tid = top.firstOrNull { it.number == 6 && it.varint != null }?.varint ?: return null

    var signalName = ""
    var signalCode = ""
    top.firstOrNull { it.number == 10 && it.bytes != null }?.let { sig ->
      runCatching {
        // If signal_info is malformed, fields() throws before any assignment, so both names stay
        // empty and parsing continues.
        for (f in Reader(sig.bytes!!).fields()) {
          when (f.number) {
            SIGNAL_NAME -> signalName = f.string()
            SIGNAL_CODE_NAME -> signalCode = f.string()
          }
        }
      }
    }

    val abortMessage = top.firstOrNull { it.number == 14 && it.bytes != null }?.string() ?: ""

    // Find the crashing thread: the threads map entry whose key equals the top-level tid.
    // Without a matching entry no backtrace is emitted.
    var crashingThread: List<Field>? = null
    for (entry in top) {
      if (entry.number != 16) continue
      val msg = entry.bytes ?: continue
      val kv = runCatching { Reader(msg).fields() }.getOrNull() ?: continue
      // A map entry whose key is absent is skipped rather than treated as tid 0.
      val entryTid = kv.firstOrNull { it.number == 1 }?.varint ?: continue
      if (entryTid != tid) continue
      val value = kv.firstOrNull { it.number == 2 && it.bytes != null }?.bytes ?: continue
      // A matching entry with an unreadable value still ends the search, leaving null and so a
      // null result.
      crashingThread = runCatching { Reader(value).fields() }.getOrNull()
      break
    }
    val thread = crashingThread ?: return null

    val threadName = thread.firstOrNull { it.number == 2 }?.string() ?: ""

    val sb = StringBuilder()
    sb.append("signal ").append(signalName.ifEmpty { "?" })
    if (signalCode.isNotEmpty()) sb.append(" (").append(signalCode).append(")")
    sb.append(" in thread \"").append(threadName).append("\" (tid ").append(tid).append(")\n")
    if (abortMessage.isNotEmpty()) sb.append("abort message: ").append(abortMessage).append('\n')
    sb.append('\n')

    val frames = thread.filter { it.number == 4 && it.bytes != null }
    var index = 0
    for (frame in frames) {
      val fbytes = frame.bytes ?: continue
      val frameFields = runCatching { Reader(fbytes).fields() }.getOrNull() ?: continue
      var relPc = 0L
      var funcName = ""
      var funcOffset = 0L
      var fileName = ""
      for (f in frameFields) {
        when (f.number) {
          1 -> relPc = f.varint ?: 0L
          4 -> funcName = f.string()
          5 -> funcOffset = f.varint ?: 0L
          6 -> fileName = f.string()
        }
      }
      // Example: index 3 and relPc 0x1a2b render as "  #03 pc 000000001a2b". Both uint64 fields are
      // written unsigned: relPc by toHexString, funcOffset by toUnsignedString.
      sb.append("  #").append(index.toString().padStart(2, '0'))
        .append(" pc ").append(java.lang.Long.toHexString(relPc).padStart(12, '0'))
        .append("  ").append(fileName.ifEmpty { "<unknown>" })
      if (funcName.isNotEmpty()) sb.append(" (").append(funcName).append('+').append(java.lang.Long.toUnsignedString(funcOffset)).append(')')
      sb.append('\n')
      index++
      if (index >= MAX_FRAMES) break
    }

    /*
     * A tombstone with no readable frames yields null even when signal info was found.
     */
    if (index == 0) return null
    return Parsed(text = sb.toString(), signalName = signalName)
  }

  private const val SIGNAL_NAME = 2
  private const val SIGNAL_CODE_NAME = 4
  private const val MAX_FRAMES = 40

  /** One raw protobuf field. Exactly one of [varint]/[bytes] is non-null for wire types 0/2. */
  private class Field(val number: Int, val varint: Long?, val bytes: ByteArray?) {
    fun string(): String = bytes?.let { String(it, Charsets.UTF_8) } ?: ""
  }

  /** Byte cursor over a protobuf message. */
  private class Reader(private val buf: ByteArray) {
    private var pos = 0

    private fun varint(): Long {
      var result = 0L
      var shift = 0
      while (true) {
        if (pos >= buf.size) throw IllegalStateException("truncated varint")
        // A 64-bit value needs at most 10 bytes (shifts 0..63). Anything longer is rejected
        // instead of silently dropping bits.
        if (shift > 63) throw IllegalStateException("varint too long")
        // toLong sign-extends, but the 0x7F mask and the 0x80 test only look at the low byte, so
        // the result is unaffected.
        val b = buf[pos++].toLong()
        result = result or ((b and 0x7F) shl shift)
        if (b and 0x80L == 0L) return result
        shift += 7
      }
    }

    private fun skip(n: Int) { if (pos + n > buf.size) throw IllegalStateException("truncated"); pos += n }

    /** Read fields. If [keep] is non-null, length-delimited fields whose number is absent are skipped. */
    fun fields(keep: Set<Int>? = null): List<Field> {
      val out = ArrayList<Field>()
      while (pos < buf.size) {
        val tag = varint()
        // Example: tag 0x52 gives field 10 with wire type 2.
        val number = (tag ushr 3).toInt()
        when ((tag and 7).toInt()) {
          0 -> out.add(Field(number, varint(), null))
          // Fixed-width fields are consumed but never returned, so their numbers are invisible to
          // callers.
          1 -> skip(8) // 64-bit
          2 -> {
            val len = varint().toInt()
            if (len < 0 || pos + len > buf.size) throw IllegalStateException("bad length")
            // Only kept payloads are copied, which bounds memory for skipped large fields.
            if (keep == null || number in keep) out.add(Field(number, null, buf.copyOfRange(pos, pos + len)))
            pos += len
          }
          5 -> skip(4) // 32-bit
          else -> throw IllegalStateException("unsupported wire type")
        }
      }
      return out
    }
  }
}
