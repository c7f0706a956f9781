package ls.support.configuration;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

public class StripPrefixBeanNameGenerator extends AnnotationBeanNameGenerator {

  @Override
  protected String buildDefaultBeanName(BeanDefinition bd) {
    String name = bd.getBeanClassName();
    return name.replace("ls.", "");
  }
}
