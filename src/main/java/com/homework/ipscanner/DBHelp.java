package com.homework.ipscanner;

/** The type of an unused field of both activities; the database is reached through DBManager. */
public class DBHelp {
}
