/*
 * Holds a Dispatchable together with the DispatchScore it was chosen with, as an immutable pair.
 * Only code in this package can build one, since the constructor is package-private, and toString
 * prints both values.
 */
package oracle.dbtools.dispatch;

public class ChosenDispatcher<T> {
  private final Dispatchable<T> dispatcher;
  private final DispatchScore   score;

  ChosenDispatcher(DispatchScore score, Dispatchable<T> dispatcher) {
    this.score = score;
    this.dispatcher = dispatcher;
  }

  public Dispatchable<T> dispatcher() {
    return this.dispatcher;
  }

  public DispatchScore score() {
    return this.score;
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ChosenDispatcher [score=");
    builder.append(score).append(", dispatcher=").append(dispatcher).append(']');
    return builder.toString();
  }
}
