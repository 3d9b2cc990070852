package kotlin.maps;

/**
 * Callable whose invocations of every supported arity are forwarded to {@code call}.
 */
public interface FunctionInvoker extends
        w5.a_2,
        w5.l_2,
        w5.b_2,
        w5.c_2,
        w5.d_2,
        w5.e_2,
        w5.f_2,
        w5.g_2,
        w5.h_2,
        w5.i_2,
        w5.j_2,
        w5.k_2,
        w5.p,
        w5.m_2,
        w5.n_2,
        w5.o_2,
        w5.q_2,
        w5.r_2,
        w5.s_2,
        w5.t_2,
        w5.u_2,
        w5.v_2,
        w5.w_2, c6.c_2 {

    /**
     * Static bodies that forward each arity to {@code call}.
     */
    public abstract class Invokers {

        /**
         * Each invoker passes its arguments in order to the call overload of the same arity and
         * returns that result unchanged.
         */
        public static Object invoke0(FunctionInvoker function) {
            return function.call();
        }

        public static Object invoke1(FunctionInvoker function, Object value1) {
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
            return function.call(value1, value2, value3);
        }
    }
}
