/*
 * DTO subclass exposing a mutable static collection name, "DTOCollection".
 */
package com.campus.app.courses.dto;

public class DtoCollection extends BaseDto {
  public static String collectionName = "DTOCollection";
}
