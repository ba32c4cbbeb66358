package com.nordedex.bip.aspect;

import com.nordedex.bip.exception.UncaughtBipRuntimeException;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.internal.CFlowCounter;

/**
 * The error handling aspect, written out in the woven form that its callers use: they route a
 * call through {@link #errorHandler(ProceedingJoinPoint)} while {@code ajc$cflowCounter$0} is
 * valid, that is while an {@link ErrorHandler} call is under way.
 */
public class ErrorInterceptor {

    public static final CFlowCounter ajc$cflowCounter$0 = new CFlowCounter();
    private static final ErrorInterceptor INSTANCE = new ErrorInterceptor();
    private static final Logger logger = Logger.getLogger(ErrorInterceptor.class.getName());

    public static ErrorInterceptor aspectOf() {
        return INSTANCE;
    }

    /**
     * Runs the intercepted call. An uncaught plug-in error is logged and shown to the user before
     * it is passed on; every other throwable passes unchanged.
     */
    public Object errorHandler(ProceedingJoinPoint joinPoint) throws Throwable {
        ajc$cflowCounter$0.inc();
        try {
            return joinPoint.proceed();
        } catch (UncaughtBipRuntimeException e) {
            logger.log(Level.SEVERE, "Error in " + joinPoint.getSignature(), e);
            if (!GraphicsEnvironment.isHeadless() && isNotJunitTest()) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            throw e;
        } finally {
            ajc$cflowCounter$0.dec();
        }
    }

    /**
     * False when JUnit is on the current call stack, so that tests show no dialogs.
     */
    public static boolean isNotJunitTest() {
        return Arrays.stream(Thread.currentThread().getStackTrace())
                .noneMatch(element -> element.getClassName().startsWith("org.junit."));
    }

    /**
     * Diagnostic messages are logged at INFO while debugging is on, else at FINE.
     */
    public static void logWithDiagnostics(String message, boolean isDebugEnabled, Logger logger) {
        logger.log(isDebugEnabled ? Level.INFO : Level.FINE, message);
    }
}
