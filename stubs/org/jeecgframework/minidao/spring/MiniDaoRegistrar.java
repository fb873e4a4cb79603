// Stand-in for the minidao runtime: makes each @Repository interface of the program's packages
// a Spring bean whose methods run their SQL through MiniDaoHandler.
package org.jeecgframework.minidao.spring;

import java.lang.reflect.Proxy;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Repository;
import org.springframework.util.ClassUtils;

@Component
public class MiniDaoRegistrar implements BeanDefinitionRegistryPostProcessor {

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        BeanFactory beanFactory = (BeanFactory) registry;
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
                return definition.getMetadata().isInterface();
            }
        };
        scanner.addIncludeFilter(new AnnotationTypeFilter(Repository.class));
        for (String pkg : AutoConfigurationPackages.get(beanFactory)) {
            for (BeanDefinition found : scanner.findCandidateComponents(pkg)) {
                Class<?> dao = ClassUtils.resolveClassName(found.getBeanClassName(), getClass().getClassLoader());
                Object proxy = Proxy.newProxyInstance(dao.getClassLoader(), new Class<?>[]{dao}, new MiniDaoHandler(dao, beanFactory));
                registry.registerBeanDefinition(ClassUtils.getShortNameAsProperty(dao), new RootBeanDefinition((Class<Object>) dao, () -> proxy));
            }
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }
}
