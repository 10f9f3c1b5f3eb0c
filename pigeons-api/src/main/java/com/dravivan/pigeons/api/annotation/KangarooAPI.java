package com.dravivan.pigeons.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 一个service在发布的时候可以有两个类型：http/rocket，这里注解的作用是标记只有rocket类型的topic才使用此注解
 */
@Documented
@Target(ElementType.TYPE)
public @interface KangarooAPI {
    /**
     * 对外的api名称
     *
     * @return api名称
     */
    String serviceName();

    /**
     * 当前service使用的topic名称
     *
     * @return 对于当前service使用的topic名称
     */
    String topic();
}
