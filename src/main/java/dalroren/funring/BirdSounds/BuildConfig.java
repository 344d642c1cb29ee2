package dalroren.funring.BirdSounds;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
