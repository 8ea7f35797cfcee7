// Stand-in for Amazon's in-app purchasing SDK: the answer to a user id request
// (its members are read by no caller).
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
}
