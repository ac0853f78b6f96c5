/*
 * Defines an annotation that tags a type with one security namespace, None unless set.
 */
package evdatix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Allows use on class, interface, enum and annotation declarations only.
 */
@Target(ElementType.TYPE)
public @interface guestmgr {
    public enum SecurityNamespace {
        None,
        Global,
        Public,
        System,
    }
    SecurityNamespace securityNamespace() default SecurityNamespace.None;
}
