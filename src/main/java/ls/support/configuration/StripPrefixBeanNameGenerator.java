/*
 * Names scanned beans by their fully qualified class name with any leading "ls." removed, so
 * ls.support.configuration.JobScheduler becomes support.configuration.JobScheduler while
 * licenseserver classes keep their full name.
 */
package ls.support.configuration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

public class StripPrefixBeanNameGenerator extends AnnotationBeanNameGenerator {

  @Override
  protected String buildDefaultBeanName(BeanDefinition bd) {
    String name = bd.getBeanClassName();
    return StringUtils.removeStart(name, "ls.");
  }
}
