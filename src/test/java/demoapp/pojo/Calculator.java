package demoapp.pojo;

/** Plain application code: extends Object and implements nothing. */
public class Calculator {
	private int calls;

	public int square(int x) {
		calls++;
		return times(x, x);
	}

	private int times(int a, int b) {
		// The int product wraps silently: square(46341) gives -2147479015.
		return a * b;
	}
}
