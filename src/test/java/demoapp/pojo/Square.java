package demoapp.pojo;

/** Subclass of Shape. */
public class Square extends Shape {
	@Override
	public int area() {
		// One, not Shape's 0, and unit() returns this class.
		return 1;
	}
}
