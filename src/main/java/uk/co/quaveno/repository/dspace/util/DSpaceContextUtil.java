/*
 * Switches DSpace authorisation checks off and back on through reflection, so one codebase runs
 * against Context classes with either API. Each public method tries the newer call first and falls
 * back to setIgnoreAuthorization when it is not declared; errors from the invoked method are
 * discarded.
 */
package uk.co.quaveno.repository.dspace.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.dspace.core.Context;

/**
 * Some utility methods to manage DSpace Context across versions.
 */
public class DSpaceContextUtil {



    public static void turnOffAuthorisationSystem(Context context){
        try{
            // getDeclaredMethod searches only the runtime class of context, not its superclasses,
            // so a method inherited from a parent counts as absent and takes the fallback.
            Method turnOffAuthorisationSystem = context.getClass().getDeclaredMethod("turnOffAuthorisationSystem");
            turnOffAuthorisationSystem.invoke(context);
        }catch (NoSuchMethodException e){
            // fall back to the older Context API
            setIgnoreAuthorization(context, true);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }
    
    public static void restoreAuthSystemState(Context context){

        try{
            Method restoreAuthSystemState = context.getClass().getDeclaredMethod("restoreAuthSystemState");
            restoreAuthSystemState.invoke(context);
        }catch (NoSuchMethodException e){
            // fall back to the older Context API
            setIgnoreAuthorization(context, false);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }

    }

    private static void setIgnoreAuthorization(Context context, boolean val){
        try{
            Method setIgnoreAuthorization = context.getClass().getDeclaredMethod("setIgnoreAuthorization", boolean.class);
            setIgnoreAuthorization.invoke(context, val);
        }catch (NoSuchMethodException e){
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }
    
}
