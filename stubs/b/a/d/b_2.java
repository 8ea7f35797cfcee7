// Stand-in for b.a.d.b_2, the OAuth client's constants: a is the empty token (two-legged signing,
// no oauth_token).
package b.a.d;

public class b_2 {
    public static final k a = new k("", "", 0);
}
