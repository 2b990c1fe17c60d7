// Stand-in for the transcoder's invalid-format exception (scrambled name net.a.a.b_2): the input can't be made into the output asked for.
package net.a.a;

public class b_2 extends RuntimeException {
    public b_2(String message) {
        super(message);
    }
}
