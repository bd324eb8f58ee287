/**
 * Chain node pairing an int key with its value through next.
 */
public class Entry
{
  public int key;
  public Object value;
  public Entry next;
}
