/*
 * Runs a template's validations in two stages: first the component validator checks every
 * component in the template's container, then each template-level validation listed for the
 * template type is called by reflection as a static method that receives this validator. A
 * template validation fails by throwing ValidationError, and every error from both stages is
 * collected into one ValidationResult. The execution type, stop-on-first-error flag and layout
 * data provider are forwarded to the lazily created component validator, so both stages run with
 * the same settings. Call setTemplate before the container is first requested, because the
 * container is built from the template at that moment.
 */
package com.calvodex.ads.fw.common.templates.validation;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.LayoutDataProvider;
import com.calvodex.ads.fw.common.templates.Template;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class ADSTemplateValidator
{
  private static final Logger LOGGER  = Logger.getLogger("ADSLogger");

  protected ResourceBundle rb;

  protected LayoutDataProvider layoutDataProvider;
  
  protected ADSComponentValidator componentValidator;
  
  /**
   * Checked against each validation's execution-type list, so only validations that allow this
   * type run.
   */
  protected String executionType = "TEMPLATE_ACTION";
  
  /**
   * When true, the template-level loop ends after the first error is recorded.
   */
  protected Boolean stopOnFirstError = true;

  /**
   * Chooses which validations the no-argument validateTemplate loads; setTemplate fills it only
   * when it is still null.
   */
  public Long templateTypeId;

  public Template template;

  private ADSTemplateComponentContainer templateComponentContainer;

  public ADSTemplateComponentContainer getTemplateComponentContainer()
  {
    // Built once from the current template; a later setTemplate does not rebuild it.
    if (templateComponentContainer == null)
    {
      templateComponentContainer = new ADSTemplateComponentContainer();
      templateComponentContainer.init(template);
    }
    return templateComponentContainer;
  }

  /**
   * Goes through getLayoutDataProvider, so a default provider is created if none was set.
   */
  public ResourceBundle getRb() throws Exception
  {
    return getLayoutDataProvider().getResourceBundle(); 
  }
  
  /**
   * A DataAccessException from loading the list propagates, unlike failures during the run itself.
   */
  public ValidationResult validateTemplate() throws DataAccessException
  {
    ArrayList<TemplateValidation> templateValidations = Template.getTemplateValidations(templateTypeId);
    return validateTemplate(templateValidations);
  }


  public ValidationResult validateTemplate(ArrayList<TemplateValidation> validations)
  {
    ValidationResult validationResult = new ValidationResult();
    try
    {
      ADSTemplateComponentContainer components = getTemplateComponentContainer();
      // Component errors are added first, so getFirstError reports a component error ahead of any
      // template error.
      ValidationResult compValidationResult = getComponentValidator().validateComponents(components);
      validationResult.addAll(compValidationResult);
      
      for (TemplateValidation validation : validations)
      {
        // An empty execution-type list on the validation means it runs for every execution type.
        if (!validation.executionType.isValidationNeeded(executionType))
        {
          continue;
        }
        // Entries without a class or method name are skipped without any error.
        if ( validation.validationClassName == null
          || validation.validationMethodName == null
          || StringUtils.isBlank(validation.validationClassName)
          || StringUtils.isBlank(validation.validationMethodName))
        {
          continue;
        }
        ValidationError error = null;
        try
        {
          Class<?> validationClass = Class.forName(validation.validationClassName);
          // The method must be public and take exactly one ADSTemplateValidator; it is invoked
          // with a null target, so it has to be static. A normal return counts as a pass, and its
          // return value is ignored.
          Method validationMethod = validationClass.getMethod( validation.validationMethodName, ADSTemplateValidator.class );
          validationMethod.invoke( null, this );
        } 
        catch (InvocationTargetException e)
        {
          // A ValidationError thrown by the method arrives wrapped; it is unwrapped and tagged
          // with its validation so getValidationName can report it.
          Throwable cause = e.getCause();
          if(cause instanceof ValidationError)
          {
            error = (ValidationError)cause;
            error.validationObject = validation;
          }
          else
          {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
          }
        }
        catch (Exception e)
        {
          // A missing class or method is only logged, so that validation counts as passed.
          LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        if(error != null)
        {
          validationResult.add(error);
          if(stopOnFirstError)
          {
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any other failure, including one from component validation, is logged and the errors
      // gathered so far are returned.
      LOGGER.log( Level.SEVERE, e.getMessage(), e );
    }
    return validationResult;
  }
  
 
  public void setStopOnFirstError(Boolean stopOnFirstError)
  {
    this.stopOnFirstError = stopOnFirstError;
    // Keeps component validation in step with the template-level flag.
    getComponentValidator().setStopOnFirstError(stopOnFirstError);
  }
  
  public String getExecutionType()
  {
    return executionType;
  }

  public void setExecutionType(String executionType)
  {
    this.executionType = executionType;
    getComponentValidator().setExecutionType(executionType);
  }

  public LayoutDataProvider getLayoutDataProvider()
  {
    if(layoutDataProvider==null)
    {
      layoutDataProvider = new LayoutDataProvider();
      // The new provider is handed to the component validator so both stages share it.
      getComponentValidator().setLayoutDataProvider(layoutDataProvider);
    }
    return layoutDataProvider;
  }

  public void setLayoutDataProvider(LayoutDataProvider layoutDataProvider)
  {
    this.layoutDataProvider = layoutDataProvider;
    getComponentValidator().setLayoutDataProvider(layoutDataProvider);
  }  
  
  public ADSComponentValidator getComponentValidator()
  {
    if(componentValidator == null)
    {
      componentValidator = new ADSComponentValidator();
    }
    return componentValidator;
  }

  public void setTemplateTypeId(Long templateTypeId)
  {
    this.templateTypeId = templateTypeId;
  }

  /**
   * Supplying a container here skips the lazy build from the template.
   */
  public void setTemplateComponentContainer(ADSTemplateComponentContainer templateComponentContainer)
  {
    this.templateComponentContainer = templateComponentContainer;
  }

  public void setTemplate(Template template)
  {
    this.template = template;
    // A type id set explicitly beforehand takes precedence over the template's own.
    if (this.templateTypeId == null)
    {
      this.templateTypeId = template.templateTypeId;
    }
  }
}
