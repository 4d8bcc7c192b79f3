package com.realsil.sdk.hrp.core.module2;
