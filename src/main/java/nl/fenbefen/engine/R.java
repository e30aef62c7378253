package nl.fenbefen.engine;

public final class R {
  private R() {}

  public static final class xml {
    public static int fenbefen_updates = 2132082696;

    private xml() {}
  }
}
