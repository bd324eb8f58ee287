/**
 * Looks up an int key by clearing its sign bit, taking it modulo the bucket count and walking that
 * chain; returns null if absent.
 */
public class HashTable
{
  private Entry[] buckets = new Entry[16];

  public Object get(int key)
  {
    Entry[] bucketArray = this.buckets;
    for (Entry entry = bucketArray[((key & 0x7FFFFFFF) % bucketArray.length)]; entry != null; entry = entry.next) {
      if (entry.key == key) {
        return entry.value;
      }
    }

    return null;
  }
}
