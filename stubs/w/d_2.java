// Stand-in for androidx.core.util.Pair (minified as w.d_2): first is a, second is b.
package w;

public class d_2<F, S> {
    public final F a;
    public final S b;

    public d_2(F first, S second) {
        this.a = first;
        this.b = second;
    }
}
