// Stand-in for go.Seq, the Go-mobile (gomobile) runtime bridge bundled with the proxy core
// library (libbox), not served by any registry. The app only hands it the Application context,
// which the stand-in keeps.
package go;

public final class Seq {
    private static volatile Object context;

    private Seq() {
    }

    /** Keeps the given context (the app passes its Application). */
    public static void setContext(Object ctx) {
        context = ctx;
    }
}
