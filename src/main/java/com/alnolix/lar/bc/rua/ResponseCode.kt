/*
 * Mirrors the reader library's three response codes, each constant holding its library
 * counterpart.
 */
package com.alnolix.lar.bc.rua

enum class ResponseCode (val ruaResponseCode: RuaResponseCode)
{
    Success(RuaResponseCode.Success),
    Suspended(RuaResponseCode.Suspended),
    Error(RuaResponseCode.Error);
}
