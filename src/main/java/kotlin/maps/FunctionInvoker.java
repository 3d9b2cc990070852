/*
 * Lets one object act as a Kotlin function of any arity from 0 to 22 and as a KFunction, with
 * every invocation meant to reach the single reflective call method. The nested Invokers class
 * holds static bodies for arities 0 to 3 that pass the receiver's arguments to call unchanged and
 * in order, returning whatever call returns.
 */
package kotlin.maps;

/**
 * Callable whose invocations of every supported arity are forwarded to {@code call}: Kotlin's Function0 to
 * Function22 and KFunction (kotlin-stdlib).
 */
public interface FunctionInvoker extends
        kotlin.jvm.functions.Function0,
        kotlin.jvm.functions.Function1,
        kotlin.jvm.functions.Function2,
        kotlin.jvm.functions.Function3,
        kotlin.jvm.functions.Function4,
        kotlin.jvm.functions.Function5,
        kotlin.jvm.functions.Function6,
        kotlin.jvm.functions.Function7,
        kotlin.jvm.functions.Function8,
        kotlin.jvm.functions.Function9,
        kotlin.jvm.functions.Function10,
        kotlin.jvm.functions.Function11,
        kotlin.jvm.functions.Function12,
        kotlin.jvm.functions.Function13,
        kotlin.jvm.functions.Function14,
        kotlin.jvm.functions.Function15,
        kotlin.jvm.functions.Function16,
        kotlin.jvm.functions.Function17,
        kotlin.jvm.functions.Function18,
        kotlin.jvm.functions.Function19,
        kotlin.jvm.functions.Function20,
        kotlin.jvm.functions.Function21,
        kotlin.jvm.functions.Function22, kotlin.reflect.KFunction {

    /**
     * Static bodies that forward each arity to {@code call}.
     */
    public abstract class Invokers {

        public static Object invoke0(FunctionInvoker function) {
            // With no arguments, call receives an empty vararg array.
            return function.call();
        }

        public static Object invoke1(FunctionInvoker function, Object value1) {
            // The single value becomes element 0 of the array handed to call.
            return function.call(value1);
        }

        public static Object invoke2(FunctionInvoker function, Object value1, Object value2) {
            return function.call(value1, value2);
        }

        public static Object invoke3(
                FunctionInvoker function,
                Object value1,
                Object value2,
                Object value3
        ) {
            // Argument positions are kept: value1, value2 and value3 fill elements 0, 1 and 2 of
            // call's array.
            return function.call(value1, value2, value3);
        }
    }
}
