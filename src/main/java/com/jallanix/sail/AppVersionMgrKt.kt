package com.jallanix.sail
