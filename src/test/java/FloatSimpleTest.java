/*
 * Checks the decimal floating type: the exact text its demonstration main prints, that dividing by
 * zero throws ArithmeticException, and how nine-digit fractions drop low digits and lose a much
 * smaller addend.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FloatSimpleTest {
  @Test
  public void j13MainPrintsItsExamples() throws Exception {
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      FloatSimple.main(new String[0]);
    } finally {
      // Restored in finally so that a failing main does not leave later tests writing into the
      // buffer.
      System.setOut(out);
    }
    // Each number prints as a nine-digit fraction times a power of ten, with zero as 0*10^0; the
    // last six tokens are plain integers.
    String expected = "123456700*10^-2 123456700*10^-2 123456700*10^-6 -123456700*10^-2 0*10^0 0*10^0"
        + " 321000000*10^-6 321000000*10^-7 321000000*10^-11 -321000000*10^-11"
        + " 400000000*10^-8 240000000*10^-7 224000000*10^-6 222400000*10^-5 222240000*10^-4"
        + " 0*10^0 -200000000*10^-7 -220000000*10^-6 -222000000*10^-5 -222200000*10^-4"
        + " 240000000*10^-7 224000000*10^-6 222400000*10^-5 222240000*10^-4"
        + " 0*10^0 -200000000*10^-7 -220000000*10^-6 -222000000*10^-5 -222200000*10^-4 -222220000*10^-3"
        + " -200000000*10^-8 -220000000*10^-6 -444000000*10^-6 -333333333*10^-9"
        + " 200000000*10^-8 222000000*10^-8 200000000*10^-8 222000000*10^-8"
        + " 1 -12 123 -1234 12345 -123456";
    // Trimming and then splitting on any run of whitespace compares tokens only, so line breaks
    // and spacing in the printed text do not matter.
    assertArrayEquals(expected.split(" "), printed.toString("UTF-8").trim().split("\\s+"));
  }

  @Test(expected = ArithmeticException.class)
  public void divisionByZeroThrows() {
    FloatSimple.div(new FloatSimple(1), new FloatSimple(0));
  }

  /**
   * Worked: 1234567899 keeps 123456789*10^1, which intValue turns back into 1234567890, and 1
   * added to 1*10^20 changes nothing, so the sum stays 100000000*10^12.
   */
  @Test
  public void positiveExponentsAndFarApartAddends() {
    // Digits past nine are dropped, and intValue scales the rest back up.
    assertEquals(1234567890, new FloatSimple(1234567899L).intValue());
    // An addend more than nine digits smaller vanishes.
    assertEquals("100000000*10^12", FloatSimple.add(new FloatSimple(1), new FloatSimple(1, 20)).toString());
  }
}
