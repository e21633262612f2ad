/*
 * Gives a one-sided penalty and its slope around top: zero on the near side chosen by toRight,
 * cubic within hAbs past top, quadratic beyond, with equal values where the pieces meet.
 */
package beldetia.marvin.alignment;

/**
 * Bowl shaped penalty function: zero on one side of the top, cubic near it
 * and quadratic further away.
 */
class BowlFunction {
	double weight;
	double hAbs;

	public BowlFunction(double weight, double heightToAbscissa) {
		this.weight = weight;
		hAbs = heightToAbscissa;
	}

	double function(double x, double top, boolean toRight) {
		int sign;
		double width, disTop;
		if (toRight) {
			sign = 1;
		} else {
			sign = -1;
		}
		width = sign * hAbs;

		if (sign * x <= sign * top) {
			return 0;
		} else {
			disTop = top - x;
		}

		// Example weight 1, hAbs 1, top 0, toRight: x=0.5 gives 0.0208, x=2 gives
		// (1-6+12)/6=1.167; both pieces equal weight*hAbs²/6 at x=1.
		if (x * sign < sign * (top + width)) {
			return -weight * (disTop * disTop * disTop) / (6 * width);
		} else {
			return weight / 6 * (width * width + 3 * width * disTop + 3 * disTop *
					disTop);
		}

	}

	double functionDeriv(double x, double top, boolean toRight) {
		int sign;
		double width, disTop;
		if (toRight) {
			sign = 1;
		} else {
			sign = -1;
		}
		width = sign * hAbs;
		if (sign * x <= sign * top) {
			return 0;
		} else {
			disTop = top - x;
		}

		if (x * sign < sign * (top + width)) {
			return (weight * (disTop * disTop)) / (2 * width);
		} else {
			// Slope with respect to x; for the x=2 example it is -(-2+0.5)=1.5.
			return -weight * (disTop + (width / 2));
		}
	}

	public double getWeight() {
		return weight;
	}

}
