package b.b.a.b.a.a;

/**
 * Stand-in for the APK-expansion downloader library (not served by any registry), written from
 * the app's callers: the progress of the expansion-file download. b is the overall total in
 * bytes and c the overall progress in bytes.
 */
public class b_2 {
    public long b;
    public long c;
}
