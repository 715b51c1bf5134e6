/*
 * DTO base type whose protected constructor calls the JsonRecord constructor with a null record.
 */
package com.campus.app.courses.dto;

import com.c.a.courses.JsonRecord;

public class BaseDto extends JsonRecord {
  /**
   * Protected Constructor
   */
  protected BaseDto() {
    super((JsonRecord) null);
  }
}
