package com.elvora.quickset.online;

/**
 * Answer of CreateUser. Its content is not read.
 */
public class CreateUserResponse {
}
