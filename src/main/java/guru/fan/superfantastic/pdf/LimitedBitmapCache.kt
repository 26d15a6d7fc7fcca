/*
 * Stores bitmap lists by integer key under a total of 100,000,000 bytes. add ignores any list that
 * exceeds the limit by itself, and otherwise appends it and evicts the oldest entries until
 * everything fits. Duplicate keys stay in the cache, and get returns the earliest one still
 * present.
 */
package guru.fan.superfantastic.pdf

import android.graphics.Bitmap

class LimitedBitmapCache {
  private data class CacheItem(val key: Int, val bitmaps: List<Bitmap>) {
    val size: Int
      get() = bitmaps.sumOf { it.byteCount }
  }

  companion object {
    private const val SIZE_LIMIT_BYTES = 100_000_000
  }

  private var items = emptyList<CacheItem>()

  private fun getTotalSize(): Int {
    return items.sumOf { it.size }
  }

  fun add(key: Int, bitmaps: List<Bitmap>) {
    val item = CacheItem(key = key, bitmaps = bitmaps)
    if (item.size > SIZE_LIMIT_BYTES) return

    items += item
    while(getTotalSize() > SIZE_LIMIT_BYTES) {
      items = items.drop(1)
    }
  }

  fun get(key: Int): List<Bitmap>? {
    return items.firstOrNull { it.key == key }?.bitmaps
  }
}
