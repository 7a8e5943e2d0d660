package demoapp.pojo;

/** A plain base class whose code returns a subclass, as factories do. */
public class Shape {
	public static Shape unit() {
		// Returns a Square, so unit().area() is 1, not 0.
		return new Square();
	}

	public int area() {
		return 0;
	}
}
