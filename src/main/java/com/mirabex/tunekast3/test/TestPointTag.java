package com.mirabex.tunekast3.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Тэг для тестовой точки.
 * Тэг нельзя использовать в боевом коде, даже если выключен тестовый.
 * Рекомендации в отношении значений констант тэгов:
 * От 0 до 1000 - внутренние использование. В идеале не
 * требуется удаленно анализировать. Сюда же относятся точки
 * используемые только тестовых функциональных целях. 
 *
 */

@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface TestPointTag {
    // CLASS retention keeps the tag in class files but not at runtime, so reflection cannot read
    // it. It may mark types and fields; an unset tag is 0.
    int tag() default 0; 
}
