package expo.modules.qq

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

// Login result record returned over the JS bridge; the property names are
// the keys seen on the JS side.

class QqLoginResult(
  @Field var openid: String = "",
  @Field var accessToken: String = "",
  @Field var expiresIn: Double = 0.0,
) : Record
