package com.realsil.sdk.bbpro.model;

parcelable EqParams;
