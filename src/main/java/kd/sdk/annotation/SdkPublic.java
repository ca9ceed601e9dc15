package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标记对外公开的SDK接口
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkPublic {
}
