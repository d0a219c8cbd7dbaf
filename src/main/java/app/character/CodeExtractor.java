/*
 * Unboxes an Integer to an int behind the raw ToIntFunction interface. The six shared instances
 * differ only by index, and every branch of applyAsInt performs the same unboxing, so all six
 * return the same result for the same input.
 */
package app.character;

import com.misatec.character.cards.ResumeMeasureActivity;
import com.misatec.character.cards.ResumeViewerActivity;

import java.util.function.ToIntFunction;

public final class CodeExtractor implements ToIntFunction {
    public static final CodeExtractor measureFirst = new CodeExtractor(0);
    public static final CodeExtractor measureSecond = new CodeExtractor(1);
    public static final CodeExtractor measureThird = new CodeExtractor(2);
    public static final CodeExtractor viewerFirst = new CodeExtractor(3);
    public static final CodeExtractor viewerSecond = new CodeExtractor(4);
    public static final CodeExtractor viewerThird = new CodeExtractor(5);
    /**
     * index only picks the switch case; values above 4 take the default branch.
     */
    public final int index;

    public CodeExtractor(int i) {
        this.index = i;
    }

    /**
     * obj must be an Integer: another type throws ClassCastException, and null passes the cast but
     * throws NullPointerException at intValue.
     */
    @Override
    public final int applyAsInt(Object obj) {
        switch (this.index) {
            case 0: {
                Integer value = (Integer) obj;
                return value.intValue();
            }
            case 1: {
                Integer value = (Integer) obj;
                return value.intValue();
            }
            case 2: {
                Integer value = (Integer) obj;
                return value.intValue();
            }
            case 3: {
                Integer value = (Integer) obj;
                return value.intValue();
            }
            case 4: {
                Integer value = (Integer) obj;
                return value.intValue();
            }
            default: {
                Integer value = (Integer) obj;
                return value.intValue();
            }
        }
    }
}
