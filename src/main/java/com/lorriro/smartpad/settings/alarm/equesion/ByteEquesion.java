/*
 * Byte comparisons, where the type code given at construction selects one of three calculator
 * classes that the base Equation delegates every check to.
 */
package com.lorriro.smartpad.settings.alarm.equesion;

public class ByteEquesion extends Equation<Byte> {
    public ByteEquesion(int equesionType) {
        super(equesionType);
    }

    @Override
    protected EquationCalculators<Byte> createEquationCalculator(int equesionType) {
        if(equesionType == EQUAL){
            return new ByteEquationCalculatorsEqual();
        }
        else if(equesionType == SMALLER){
            return new ByteEquationCalculatorsSmaller();
        }
        else if(equesionType == BIGGER){
            return new ByteEquationCalculatorsBigger();
        }
        else{
            // Any code other than EQUAL, SMALLER or BIGGER fails here, during construction, rather
            // than at comparison time.
            throw new RuntimeException("ByteEquesion not support this equesion."
                    + "Equesion type " + equesionType);
        }
    }

    private class ByteEquationCalculatorsBigger implements Equation.EquationCalculators<Byte>{
        @Override
        public boolean checkIfTrue(Byte valueFirst, Byte valueSecond) {
            return valueFirst < valueSecond;
        }
    }
    private class ByteEquationCalculatorsSmaller implements Equation.EquationCalculators<Byte>{
        @Override
        public boolean checkIfTrue(Byte valueFirst, Byte valueSecond) {
            return valueFirst > valueSecond;
        }
    }
    private class ByteEquationCalculatorsEqual implements Equation.EquationCalculators<Byte>{
        @Override
        public boolean checkIfTrue(Byte valueFirst, Byte valueSecond) {
            // Explicit byteValue calls make == compare numbers rather than Byte object references;
            // a null operand throws NullPointerException.
            return valueFirst.byteValue() == valueSecond.byteValue();
        }
    }


}
