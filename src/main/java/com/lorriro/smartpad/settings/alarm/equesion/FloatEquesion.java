/*
 * Float comparisons whose calculator is chosen by type code; equality is approximate, using a
 * fixed tolerance rather than exact float matching.
 */
package com.lorriro.smartpad.settings.alarm.equesion;

public class FloatEquesion extends Equation<Float> {
    /**
     * Absolute tolerance for EQUAL: 20.05 against 20.0 differs by 0.05 and counts as equal, while
     * 20.2 against 20.0 does not.
     */
    private static final float E = 0.1f;

    public FloatEquesion(int equesionType) {
        super(equesionType);
    }

    @Override
    protected EquationCalculators<Float> createEquationCalculator(int equesionType) {

        if(equesionType == EQUAL){
            return new FloatEquationCalculatorsEqual();
        }
        else if(equesionType == SMALLER){
            return new FloatEquationCalculatorsSmaller();
        }
        else if(equesionType == BIGGER){
            return new FloatEquationCalculatorsBigger();
        }
        else{
            // Unsupported codes throw here, which aborts construction of the FloatEquesion.
            throw new RuntimeException("BooleanEquation not support this equation."
                    + "Equation type " + equesionType);
        }
    }

    private class FloatEquationCalculatorsBigger implements EquationCalculators<Float>{
        @Override
        public boolean checkIfTrue(Float valueFirst, Float valueSecond) {
            return valueFirst < valueSecond;
        }
    }
    private class FloatEquationCalculatorsSmaller implements EquationCalculators<Float>{
        @Override
        public boolean checkIfTrue(Float valueFirst, Float valueSecond) {
            return valueFirst > valueSecond;
        }
    }
    private class FloatEquationCalculatorsEqual implements EquationCalculators<Float>{
        /**
         * A NaN operand makes the difference NaN, so the check is false; null operands throw
         * NullPointerException on unboxing.
         */
        @Override
        public boolean checkIfTrue(Float valueFirst, Float valueSecond) {
            // equal within tolerance E
            return Math.abs(valueFirst - valueSecond) < E;
        }
    }
}
