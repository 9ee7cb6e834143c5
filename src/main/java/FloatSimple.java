// Simplified Floating point Arithmetic, called FloatSimple
// (/float/simple/) to discern it from java.lang.Float (/float/).
//
// FloatSimple is defined as rectangular pair
//   (fraction,exponent)
// as number
//   fraction * 10^exponent
// not ordinary 2^exponent, but decimal 10^exponent.  As the system
// is rectangular, addition is simple.  Multiply stays within a long
// because mantissi are normalized to [10^8, 10^9[.

class FloatSimple {
    
    /**
     * Normalized fractions keep BaseStored1 <= |fraction| < BaseStored, so nine decimal digits,
     * with BaseStored = 10^BaseStoredPower.
     */
    static final int BaseExponent = 10;
    static final long BaseStored = 1000000000L;
    static final long BaseStored1 = 100000000L;
    static final int BaseStoredPower = 9;
    
    long fraction; // the fraction, mantissa.
    int exponent; // the exponent, ie. 10 to the power of this.
    
    // Constructor with separate arguments:
    FloatSimple(long frac, int exp) {
        fraction = frac;
        exponent = exp;
        // Every constructor normalizes, so all values share the nine digit form and can be
        // compared by fraction and exponent.
        Normalize();
    }
    
    // Constructor for pure integer argument.
    FloatSimple(long ii) {
        this(ii,0);
    }
    
    // Constructor for same argument.
    FloatSimple(FloatSimple a) {
        this(a.fraction,a.exponent);
    }
    
    // Normalize the representation such that the fraction part
    // is within BaseStored1<=frac<BaseStored, that is
    //   [10^(BaseStoredPower-1), 10^(BaseStoredPower)[.
    FloatSimple Normalize() {
        // Zero gets exponent 0 so all zeros look alike; it also keeps the scaling loop below from
        // running forever, since 0 never reaches BaseStored1.
        if (fraction == 0) {
            exponent = 0;
        } else {
            // Example: 321 becomes 321000000*10^-6 after six multiplications.
            while (Math.abs(fraction) < BaseStored1) {
                fraction *= BaseExponent;
                exponent--;
            }
            // Integer division truncates toward zero, so digits beyond nine are dropped, e.g.
            // 1234567890 becomes 123456789*10^1.
            while (Math.abs(fraction) >= BaseStored) {
                fraction /= BaseExponent;
                exponent++;
            }
        }
        // Return a reference to this object.
        return this;
    }
    
    public String toString() {
        return new StringBuffer()
            .append(Long.toString(fraction)).append("*")
            .append(BaseExponent)
            .append("^").append(Integer.toString(exponent))
            .toString();
    }
    
    // Add two FloatSimple a+b.
    // Convert mantissi to common exponent.
    public static FloatSimple add(FloatSimple aa, FloatSimple bb) {
        FloatSimple a, b, c = null;
        // A zero operand returns the other argument object itself, not a copy.
        if (aa.fraction == 0) return bb;
        if (bb.fraction == 0) return aa;
        // Now we know both are not zero.
        if (aa.exponent >= bb.exponent) {
            a = bb; b = aa;
            c = new FloatSimple(a);
        } else {
            a = aa; b = bb;
            c = new FloatSimple(a);
        }
        // Now exponent of c is not larger than other two exponents.
        while (c.exponent < b.exponent) {
            c.fraction /= BaseExponent;
            c.exponent++;
        }
        // Two nine digit fractions sum below 2*10^9, well within a long; Normalize trims the extra
        // digit.
        c.fraction += b.fraction;
        return c.Normalize();
    }
    
    // Returns the negated value.
    public static FloatSimple negate(FloatSimple a) {
        return new FloatSimple(-a.fraction,a.exponent);
    }
    
    // Subtract two FloatSimple a-b.
    public static FloatSimple sub(FloatSimple a, FloatSimple b) {
        return add(a,negate(b));
    }
    
    // Multiply two FloatSimple.
    // Add exponents of factors.
    public static FloatSimple mult(FloatSimple a, FloatSimple b) {
        // Two fractions below 10^9 multiply below 10^18, inside a long. Example -2*222:
        // -200000000*222000000 is -4.44*10^16, normalized to -444000000*10^-6.
        return new FloatSimple(a.fraction*b.fraction,a.exponent+b.exponent).Normalize();
    }
    
    // Divide two FloatSimple.
    // First mantissa of numerator is scaled by 10^BaseStoredPower.
    // Then subtract exponents of factors.
    public static FloatSimple div(FloatSimple a, FloatSimple b) {
        // Scaling the numerator by 10^9 keeps about nine digits in the quotient. Example -1/3
        // gives -333333333*10^-9. A zero divisor throws ArithmeticException.
        return new FloatSimple((a.fraction*BaseStored)/b.fraction
            ,a.exponent-BaseStoredPower-b.exponent).Normalize();
    }
    
    // Converts to int.  Uses only least significant bits.
    public int intValue() {
        // The cast keeps every digit because |fraction| < 10^9 < 2^31.
        int jj = (int)fraction;
        int ee = exponent;
        while (ee > 0) {
            jj *= BaseExponent; ee--;
        }
        // Negative exponents truncate toward zero, so 2.7 gives 2 and -2.7 gives -2.
        while (ee < 0) {
            jj /= BaseExponent; ee++;
        }
        return jj;
    }
    
    // main function just for testing.
    public static void main(String[] argv) {
        System.out.println(new FloatSimple(1234567l).toString());
        System.out.println(new FloatSimple(1234567l,0).toString());
        System.out.println(new FloatSimple(1234567l,-4).toString());
        System.out.println(new FloatSimple(-1234567l,0).toString());
        System.out.println(new FloatSimple(0l,0).toString());
        System.out.println(new FloatSimple(0l,1).toString());
        System.out.println(new FloatSimple(321l,0).toString());
        System.out.println(new FloatSimple(321l,-1).toString());
        System.out.println(new FloatSimple(321l,-5).toString());
        System.out.println(new FloatSimple(-321l,-5).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(22l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(222l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2222l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(22222l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(-2l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(-22l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(-222l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(-2222l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(-22222l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(22l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(222l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(2222l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(22222l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(-2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(-22l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(-222l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(-2222l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(-22222l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(-222222l)).toString());
        System.out.println(FloatSimple.negate(new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.sub(new FloatSimple(2l),new FloatSimple(222l)).toString());
        System.out.println(FloatSimple.mult(new FloatSimple(-2l),new FloatSimple(222l)).toString());
        System.out.println(FloatSimple.div(new FloatSimple(-1l),new FloatSimple(3l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(2l),new FloatSimple(0l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(222l,-2),new FloatSimple(0l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(0l),new FloatSimple(2l)).toString());
        System.out.println(FloatSimple.add(new FloatSimple(0l),new FloatSimple(222l,-2)).toString());
        System.out.println(new FloatSimple(1l).intValue());
        System.out.println(new FloatSimple(-12l).intValue());
        System.out.println(new FloatSimple(123l).intValue());
        System.out.println(new FloatSimple(-1234l).intValue());
        System.out.println(new FloatSimple(12345l).intValue());
        System.out.println(new FloatSimple(-123456l).intValue());
    }

}
