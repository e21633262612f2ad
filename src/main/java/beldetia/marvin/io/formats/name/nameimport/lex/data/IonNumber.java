package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * A charge given in brackets, e.g. "(+1)" or "(2-)".
 */
public class IonNumber extends Locant {

    public IonNumber(int charge) {
        value = charge;
    }

    public int getCharge() {
        return value;
    }

    public String toString() {
        // Negative charges carry their own minus, e.g. -2 prints "-2"; zero prints "0".
        return (value > 0 ? "+" : "") + value;
    }
}
