/*
 * Keeps the BeanFactory that Spring hands over through BeanFactoryAware in a static field, so
 * static code can look beans up by name; before Spring calls setBeanFactory, getBean returns null.
 */
package org.melvilia.core.util;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

/**
 * 在不能直接注入Bean的情况下获取
 */
public class SpringBeanFactory implements BeanFactoryAware {

    private static BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory factory) throws BeansException {
        beanFactory = factory;
    }

    public static Object getBean(String name) {
        if (beanFactory == null) {
            return null;
        }

        return beanFactory.getBean(name);
    }
}
