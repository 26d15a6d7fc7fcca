/*
 * A value with a dirty flag: useChanged runs its block only after set, then clears the flag.
 */
package guru.fan.superfantastic

class TrackedProp<T>(var value: T) {
  var changed: Boolean = false

  fun set(value: T) {
    this.value = value;
    changed = true;
  }

  fun useChanged(block: (value: T) -> Unit) {
    if (changed) block(value)
    changed = false
  }
}
