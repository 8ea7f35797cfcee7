// Stand-in for b.a.d.l, the OAuth client's HTTP verbs; each maps to scribe's Verb of the same name.
package b.a.d;

public enum l {
    GET,
    POST
}
