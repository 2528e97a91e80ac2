/*
 * Fixes a comparison calculator at construction and forwards every checkIfTrue call to it.
 */
package com.lorriro.smartpad.settings.alarm.equesion;

public abstract class Equation<T> {
    public static int EQUAL = 0;

    public static int SMALLER = 1;

    public static int BIGGER = 2;

    public boolean checkIfTrue( T valueFirst, T valueSecond){
        return mEquationCalculator.checkIfTrue(valueFirst, valueSecond);
    }

    private final EquationCalculators<T> mEquationCalculator;

    public Equation(int equesionType) {
        // Runs inside the superclass constructor, so createEquationCalculator implementations must
        // not rely on subclass instance fields, which are not yet assigned.
        mEquationCalculator = createEquationCalculator(equesionType);
    }

    protected abstract EquationCalculators<T> createEquationCalculator(int equesionType);

    protected interface EquationCalculators<T>{
        public boolean  checkIfTrue( T valueFirst, T valueSecond);
    }
}
