package ls.support;

/**
 * Values of {@code rebel_client.state}.
 */
public final class SeatLevels {

  /** The client has been given a lease (set after its seat reservation is made). */
  public static final Integer LEASED = 1;

  /** The client may take a seat: its email is verified, or verification is off. */
  public static final Integer VERIFIED = 2;

  /** The client waits for its email verification link and gets no lease until then. */
  public static final Integer PENDING_VERIFICATION = 5;

  /**
   * The values are boxed Integers. Compare them with equals, because == compares references.
   */
  private SeatLevels() {
  }
}
