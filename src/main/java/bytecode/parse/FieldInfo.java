/*
 * Describes one field by its access flags, name and type descriptor. The nested subclasses add a
 * constant value of one primitive type or String and report it through isConstant and
 * constantText, so callers can print constants without checking the subclass.
 */
package bytecode.parse;

public
class FieldInfo extends AccessItem {

    public final String descriptor;

    /**
     * Uses the owner's toString, which gives "null" while no class is linked.
     */
    String describeField() {
        return "(" + owner + ", " + name + ", " + descriptor + ")";
    }
    
    public boolean isConstant() { return false; }
    public String constantText() { return null; }

    public final String getName() { return name; }

    /**
     * super takes the name before the access flags, the reverse of this constructor's order.
     */
    public
    FieldInfo(int access, String name, String descriptor) {
        super(name, access);
        this.descriptor = descriptor;
    }

    

    public static
    class IntConstantField extends FieldInfo {
        public final int value;
        public boolean isConstant() { return true; }
        /**
         * Uses the plain String.valueOf form, so 7 prints as 7.
         */
        public String constantText() { return String.valueOf(value); }
        public IntConstantField(int access, String name, String descriptor, int value) {
            super(access, name, descriptor);
            this.value = value;
        }
    }

    public static
    class LongConstantField extends FieldInfo {
        public final long value;
        public boolean isConstant() { return true; }
        public String constantText() { return String.valueOf(value); }
        public LongConstantField(int access, String name, String descriptor, long value) {
            super(access, name, descriptor);
            this.value = value;
        }
    }

    public static
    class FloatConstantField extends FieldInfo {
        public final float value;
        public boolean isConstant() { return true; }
        public String constantText() { return String.valueOf(value); }
        public FloatConstantField(int access, String name, String descriptor, float value) {
            super(access, name, descriptor);
            this.value = value;
        }
    }

    public static
    class DoubleConstantField extends FieldInfo {
        public final double value;
        public boolean isConstant() { return true; }
        public String constantText() { return String.valueOf(value); }
        public DoubleConstantField(int access, String name, String descriptor, double value) {
            super(access, name, descriptor);
            this.value = value;
        }
    }

    public static
    class StringConstantField extends FieldInfo {
        public final String value;
        public boolean isConstant() { return true; }
        /**
         * The string is quoted without escaping: the value a"b gives "a"b", and a null value gives
         * null inside quotes.
         */
        public String constantText() { return "\"" + value + "\""; }
        public StringConstantField(int access, String name, String descriptor, String value) {
            super(access, name, descriptor);
            this.value = value;
        }
    }

}
