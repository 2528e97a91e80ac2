/*
 * Boolean comparison that supports only the EQUAL type; any other type code throws from the
 * Equation constructor, so an unsupported instance is never built.
 */
package com.lorriro.smartpad.settings.alarm.equesion;

public class BooleanEquation extends Equation<Boolean> {
    public BooleanEquation(int equesionType) {
        super(equesionType);
    }

    @Override
    protected EquationCalculators<Boolean> createEquationCalculator(int equesionType) {
        if(equesionType == EQUAL){
            return new BooleanEquationCalculatorsEqual();
        }
        else{
            throw new RuntimeException("BooleanEquesion not support this equesion."
                                     + "Equesion type " + equesionType);
        }
    }

    private class BooleanEquationCalculatorsEqual implements EquationCalculators<Boolean>{
        @Override
        public boolean checkIfTrue(Boolean valueFirst, Boolean valueSecond) {
            // Both operands are unboxed, so a null argument throws NullPointerException.
            return valueFirst.booleanValue() == valueSecond.booleanValue();
        }
    }



}
